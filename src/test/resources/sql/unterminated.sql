CREATE TABLE unterminated (id INT)
