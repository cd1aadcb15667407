-- The producer's local database: SRTM heights, one table per whole degree of longitude,
-- `dtm-0E` to `dtm-180E` and `dtm-0W` to `dtm-180W`.
CREATE DATABASE IF NOT EXISTS `srtm`;

DELIMITER //
BEGIN NOT ATOMIC
	DECLARE columns TEXT DEFAULT ' (`latd` TINYINT UNSIGNED NOT NULL, `latm` TINYINT UNSIGNED NOT NULL,'
		' `lats` TINYINT UNSIGNED NOT NULL, `s` BOOLEAN NOT NULL, `lngm` TINYINT UNSIGNED NOT NULL,'
		' `lngs` TINYINT UNSIGNED NOT NULL, `z` SMALLINT NOT NULL,'
		' PRIMARY KEY (`latd`, `latm`, `lats`, `s`, `lngm`, `lngs`))';
	FOR lng IN 0 .. 180 DO
		EXECUTE IMMEDIATE CONCAT('CREATE TABLE IF NOT EXISTS `srtm`.`dtm-', lng, 'E`', columns);
		EXECUTE IMMEDIATE CONCAT('CREATE TABLE IF NOT EXISTS `srtm`.`dtm-', lng, 'W`', columns);
	END FOR;
END//
DELIMITER ;

-- one full .hgt file is loaded as a single INSERT of about 37 MB
SET GLOBAL max_allowed_packet = 1073741824;

CREATE USER IF NOT EXISTS 'contour'@'%' IDENTIFIED BY 'contour';
GRANT ALL ON `srtm`.* TO 'contour'@'%';
