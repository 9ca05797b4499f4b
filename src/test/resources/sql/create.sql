CREATE TABLE person (name VARCHAR(50));
INSERT INTO person VALUES ('Ada');
