package com.altarel.IMP.configuration;

/**
 * The app's current configuration, under the name the purchase and partner code use.
 */
public class ConfigurationManager extends AppConfiguration {

    public static AppConfiguration getConfiguration() {
        return AppConfiguration.getInstance();
    }
}
