package valvirel.core.sql;

/**
 * The database whose SQL dialect a verifier reads. MySQL and MariaDB share one tokenizer.
 */
public enum DatabaseVendor {
	MYSQL,
	MARIADB,
	MSSQL
}
