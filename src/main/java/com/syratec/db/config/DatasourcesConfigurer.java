package com.syratec.db.config;

/**
 * Interface to be implemented by custom configurers that need to register additional datasources
 */
public interface DatasourcesConfigurer {

    /**
     * Callback to be executed before initializing config defaults for {@link DatabaseAccess}.
     * Can be used to configure datasource access details programmatically.
     */
    void configure(Datasources datasources);
}
