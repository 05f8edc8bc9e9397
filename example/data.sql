-- The example's transaction type: WELCOME goes by email, with the templates named "welcome".
INSERT INTO transaction_type_media (transaction_type, media_name, template_name) VALUES ('WELCOME', 'EMAIL', 'welcome');
