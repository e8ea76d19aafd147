/*
 * Holds one card's description text, progress bar and thumbnail, found once in the constructor so
 * that binding a card reads these fields instead of searching the view tree again.
 */
package mobi.zalmelin.iwp.anime;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.zalmelin.iwp.R;

/**
 * The views of one package card, cardview_anime_item.
 */
public class AnimeViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public ProgressBar progressBar;
    public ImageView imageView;

    public AnimeViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.description);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        imageView = (ImageView) itemView.findViewById(R.id.thumbnail);
    }
}
