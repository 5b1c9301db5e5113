CREATE TABLE IF NOT EXISTS sys_oauth_client (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  clientname VARCHAR(100) NOT NULL,
  wrongnum INT,
  writelist VARCHAR(1000),
  blacklist VARCHAR(1000),
  deleted INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_oauth_resource (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  resourcekey VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_oauth_client_resource (
  clientid VARCHAR(32) NOT NULL,
  resourceid VARCHAR(32) NOT NULL,
  PRIMARY KEY (clientid, resourceid)
);

CREATE TABLE IF NOT EXISTS log_access (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  type VARCHAR(8),
  createTime DATETIME,
  user_ggent VARCHAR(1000),
  oper_system VARCHAR(100),
  browser VARCHAR(100),
  browser_ver VARCHAR(50),
  client_ip VARCHAR(64),
  oper_staff VARCHAR(100),
  referer VARCHAR(1000),
  requ_method VARCHAR(16),
  orgi_path VARCHAR(1000),
  actu_path VARCHAR(2000),
  requ_time BIGINT,
  resp_stat INT,
  is_pass TINYINT(1)
);
