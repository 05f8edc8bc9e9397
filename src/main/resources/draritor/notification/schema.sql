-- Tables of the notification module (H2 and PostgreSQL).

-- The media names of a transaction type and, for each, the name of its templates.
CREATE TABLE transaction_type_media (
	transaction_type VARCHAR(64) NOT NULL,
	media_name VARCHAR(64) NOT NULL,
	template_name VARCHAR(128) NOT NULL,
	PRIMARY KEY (transaction_type, media_name)
);

-- Messages to send; status 0 is pending, 1 failed.
CREATE TABLE outbox (
	message_id UUID PRIMARY KEY,
	media_name VARCHAR(64) NOT NULL,
	next_schedule TIMESTAMP NOT NULL,
	message BYTEA NOT NULL,
	status INTEGER DEFAULT 0 NOT NULL,
	retry INTEGER DEFAULT 0 NOT NULL
);

CREATE INDEX outbox_pending ON outbox (status, next_schedule);
