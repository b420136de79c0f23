-- The contract process (procesUmow): the sequence that GenerowanieNrProjektu draws the project
-- numbers from.
CREATE SEQUENCE IF NOT EXISTS pm_idx_proces_umow_sequencer;
