/*
 * A ReflectHelper subclass built with two null constructor arguments, whose findClass only calls
 * the superclass.
 */
package org.zalmelin.iwp_util.client;

import org.zalmelin.iwp_util.async.ReflectHelper;

public class ServiceClassResolver extends ReflectHelper {

    public ServiceClassResolver() {
        super(null, null);
    }

    @Override
    public Class findClass(String className){
        return super.findClass(className);
    }
}
