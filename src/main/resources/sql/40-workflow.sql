-- The activity states of the workflow engine, keyed as the engine keys them (ActivityState,
-- ActivityStateEntity): activities.state holds one of these keys.
CREATE TABLE IF NOT EXISTS activitystates (
    oid      BIGINT PRIMARY KEY,
    keyvalue VARCHAR(30) NOT NULL,
    name     VARCHAR(50) NOT NULL
);

INSERT INTO activitystates (oid, keyvalue, name) VALUES
    (1000001, 'open.running', 'open.running'),
    (1000003, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 'closed.completed', 'closed.completed'),
    (1000009, 'closed.terminated', 'closed.terminated'),
    (1000011, 'closed.aborted', 'closed.aborted')
ON CONFLICT (oid) DO NOTHING;
