-- Rights of users and groups (the Right mapping in hbm/Right.hbm.xml; Authorization and RightsManagerJdbc read
-- the table by plain SQL). A level is a dotted path in lower case; right_type 0 is full, 1 partial. The built-in
-- Administrators group holds the full right on "system", everything the program checks below it.
CREATE TABLE IF NOT EXISTS pm_rights (
    id                  BIGSERIAL PRIMARY KEY,
    is_resource_a_group BOOLEAN,
    right_level         VARCHAR(1000),
    resource_id         VARCHAR(255),
    right_type          SMALLINT
);
INSERT INTO pm_rights (is_resource_a_group, right_level, resource_id, right_type)
    SELECT TRUE, 'system', 'Administrators', 0
    WHERE NOT EXISTS (SELECT 1 FROM pm_rights WHERE is_resource_a_group AND right_level = 'system' AND resource_id = 'Administrators');
