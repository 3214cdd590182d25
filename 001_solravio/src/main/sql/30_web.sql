-- The web app: a user for the Guest role, who signs in as guest/guest (WEB-INF/realm.properties).
INSERT INTO users (user_name, user_pass, email) VALUES ('guest', 'guest', 'guest@localhost');
INSERT INTO user_roles (user_name, role_name) VALUES ('guest', 'Guest');
