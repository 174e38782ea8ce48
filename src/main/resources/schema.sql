CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(64) PRIMARY KEY,
    phone VARCHAR(20) UNIQUE,
    password VARCHAR(100)
);
