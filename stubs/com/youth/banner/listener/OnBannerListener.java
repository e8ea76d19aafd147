package com.youth.banner.listener;

/**
 * Stand-in for youth Banner (not served): told the position of the page the user tapped.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
