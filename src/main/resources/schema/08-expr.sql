-- Expression engine: the business rules' execution type (0 on calculation, 1 on save, 2 both) and the template they belong to
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS fexecutetype VARCHAR(10) DEFAULT '0';
ALTER TABLE t_eb_bizruleset ADD COLUMN IF NOT EXISTS ftemplateid BIGINT DEFAULT 0;
