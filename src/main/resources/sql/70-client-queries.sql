-- The named queries of the client's data choosers and tasks (004 com.valdador.client.util.extension, read by
-- Tools.getQueryFromDB / getQuerysFromDB): one row per query name that the code asks for (e.g. FixedAsset,
-- VAT Code, Currency_now); sqlquery is its SQL with the named parameters that the caller binds (e.g. :filter),
-- sqlquery_count the count query where the caller pages through another data source (the "-NOSAP" queries).
CREATE TABLE IF NOT EXISTS pm_cust_queries (
    name           VARCHAR(100) PRIMARY KEY,
    sqlquery       TEXT,
    sqlquery_count TEXT
);
