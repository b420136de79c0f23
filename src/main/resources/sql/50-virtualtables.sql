-- Virtual tables (com.talrarex.util.virtualtables): tables of values that administrators keep in the
-- program (imported from files or edited on their screens) and that data choosers, validators and
-- automatic tasks read by table and column id. A table has columns (each with a type name, "String"
-- unless set) and rows numbered from 0; each cell is one row of vt_values.
CREATE TABLE IF NOT EXISTS vt_tables (
    id        VARCHAR(100) PRIMARY KEY,
    name      VARCHAR(254),
    row_count INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vt_columns (
    table_id VARCHAR(100) NOT NULL REFERENCES vt_tables (id) ON DELETE CASCADE,
    id       VARCHAR(100) NOT NULL,
    name     VARCHAR(254),
    type     VARCHAR(50) NOT NULL DEFAULT 'String',
    position INTEGER,
    PRIMARY KEY (table_id, id)
);

CREATE TABLE IF NOT EXISTS vt_values (
    table_id  VARCHAR(100) NOT NULL,
    row_no    INTEGER NOT NULL,
    column_id VARCHAR(100) NOT NULL,
    value     TEXT,
    PRIMARY KEY (table_id, row_no, column_id),
    FOREIGN KEY (table_id, column_id) REFERENCES vt_columns (table_id, id) ON DELETE CASCADE
);
