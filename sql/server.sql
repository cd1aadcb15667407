-- The contouring server's database: the tiles made so far.
CREATE DATABASE IF NOT EXISTS `contour`;

CREATE TABLE IF NOT EXISTS `contour`.`processed` (
	`x` INT NOT NULL,
	`y` INT NOT NULL,
	`z` INT NOT NULL,
	`date` DATETIME,
	`done` BOOLEAN NOT NULL DEFAULT false,
	`donechildren` BOOLEAN NOT NULL DEFAULT false,
	`void` BOOLEAN NOT NULL DEFAULT false,
	PRIMARY KEY (`x`, `y`, `z`)
);

CREATE USER IF NOT EXISTS 'contour'@'%' IDENTIFIED BY 'contour';
GRANT ALL ON `contour`.* TO 'contour'@'%';
