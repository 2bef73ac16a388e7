-- The library database. com.cytevel.db.DatabaseHelper runs this file when the database file is
-- missing: statement by statement, each ending with ';' at the end of a line, a trigger at its
-- "END;" line. Lines starting with "--" are skipped.
-- Column names carry their table's prefix, as queries join songs, artists, albums and artworks
-- and read the columns by name.

-- The user id this database belongs to.
CREATE TABLE store (
	store_id TEXT
);
INSERT INTO store (store_id) VALUES (NULL);

-- One row per peer synced with (sp_name is its user id), plus the sync point of the songs that
-- left the device.
CREATE TABLE sync_points (
	sp_id INTEGER PRIMARY KEY,
	sp_name TEXT UNIQUE,
	sp_last_sync_remote INTEGER NOT NULL DEFAULT 0
);
INSERT INTO sync_points (sp_name) VALUES ('deleted');

CREATE TABLE artists (
	artist_id INTEGER PRIMARY KEY,
	artist_name TEXT UNIQUE,
	artist_song_count INTEGER NOT NULL DEFAULT 0,
	artist_remote_song_count INTEGER NOT NULL DEFAULT 0,
	artist_const_song_count INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE albums (
	album_id INTEGER PRIMARY KEY,
	album_name TEXT,
	album_year INTEGER,
	album_disc_count INTEGER,
	album_track_count INTEGER,
	album_internal_info TEXT,
	album_artist_name TEXT,
	album_song_count INTEGER NOT NULL DEFAULT 0,
	album_remote_song_count INTEGER NOT NULL DEFAULT 0,
	album_const_song_count INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE artworks (
	artwork_id INTEGER PRIMARY KEY,
	artwork_path TEXT UNIQUE
);

-- song_sp_id is NULL for a song of this device, else the sync point it came from.
CREATE TABLE songs (
	song_id INTEGER PRIMARY KEY,
	song_title TEXT,
	song_album_id INTEGER,
	song_artist_id INTEGER,
	song_artwork_id INTEGER,
	song_duration INTEGER,
	song_filename TEXT,
	song_server_id TEXT,
	song_track INTEGER,
	song_year INTEGER,
	song_genre TEXT,
	song_copyright TEXT,
	song_disc_number INTEGER,
	song_filesize INTEGER,
	song_content_hash INTEGER,
	song_insertion_date INTEGER,
	song_tag_state INTEGER,
	song_upload_id TEXT,
	song_last_modify_date INTEGER,
	song_sp_id INTEGER
);

-- playlist_flags are synced with the peers: 1 immutable, 2 play queue, 4 smart, 8 user.
CREATE TABLE playlists (
	playlist_id INTEGER PRIMARY KEY,
	playlist_name TEXT UNIQUE,
	playlist_flags INTEGER NOT NULL DEFAULT 8,
	playlist_song_count INTEGER NOT NULL DEFAULT 0,
	playlist_remote_song_count INTEGER NOT NULL DEFAULT 0
);

-- The songs of a playlist, in ps_id order.
CREATE TABLE playlist_songs (
	ps_id INTEGER PRIMARY KEY,
	ps_playlist_id INTEGER NOT NULL,
	ps_song_id INTEGER NOT NULL,
	UNIQUE (ps_playlist_id, ps_song_id)
);

-- Flags of this device only, not synced. Object type 1 is a song, 2 a playlist.
CREATE TABLE object_flags (
	objflags_object_type INTEGER NOT NULL,
	objflags_rowid INTEGER NOT NULL,
	objflags_flags INTEGER NOT NULL DEFAULT 0,
	PRIMARY KEY (objflags_object_type, objflags_rowid)
);

-- The changes to the synced tables, numbered for the peers.
CREATE TABLE change_log (
	cl_id INTEGER PRIMARY KEY AUTOINCREMENT,
	cl_table TEXT,
	cl_rowid INTEGER,
	cl_action TEXT
);

CREATE TABLE recognized_songs (
	rs_id INTEGER PRIMARY KEY,
	rs_title TEXT,
	rs_server_id TEXT,
	rs_artist TEXT,
	rs_album TEXT,
	rs_cover_art TEXT
);

CREATE TABLE listens (
	listen_id INTEGER PRIMARY KEY,
	listen_song_id INTEGER,
	listen_end_time INTEGER,
	listen_date INTEGER,
	listen_time_zone TEXT,
	listen_source_type TEXT,
	listen_action TEXT,
	listen_mode TEXT
);

-- Previews (us_type 1) and fingerprints (us_type 2) to upload. A song is named by its id or by
-- its upload id; offset and length -1 mean the whole file.
CREATE TABLE upload_songs (
	us_id INTEGER PRIMARY KEY,
	us_type INTEGER NOT NULL,
	us_song_id INTEGER,
	us_upload_id TEXT,
	us_offset INTEGER,
	us_length INTEGER
);

-- The song counts of artists, albums and playlists follow the songs. A remote song is one with a
-- sync point.
CREATE TRIGGER songs_insert AFTER INSERT ON songs BEGIN
	UPDATE artists SET artist_song_count = artist_song_count + 1, artist_remote_song_count = artist_remote_song_count + (new.song_sp_id IS NOT NULL) WHERE artist_id = new.song_artist_id;
	UPDATE albums SET album_song_count = album_song_count + 1, album_remote_song_count = album_remote_song_count + (new.song_sp_id IS NOT NULL) WHERE album_id = new.song_album_id;
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('songs', new.song_id, 'insert');
END;

CREATE TRIGGER songs_update_counts AFTER UPDATE OF song_artist_id, song_album_id, song_sp_id ON songs BEGIN
	UPDATE artists SET artist_song_count = artist_song_count - 1, artist_remote_song_count = artist_remote_song_count - (old.song_sp_id IS NOT NULL) WHERE artist_id = old.song_artist_id;
	UPDATE artists SET artist_song_count = artist_song_count + 1, artist_remote_song_count = artist_remote_song_count + (new.song_sp_id IS NOT NULL) WHERE artist_id = new.song_artist_id;
	UPDATE albums SET album_song_count = album_song_count - 1, album_remote_song_count = album_remote_song_count - (old.song_sp_id IS NOT NULL) WHERE album_id = old.song_album_id;
	UPDATE albums SET album_song_count = album_song_count + 1, album_remote_song_count = album_remote_song_count + (new.song_sp_id IS NOT NULL) WHERE album_id = new.song_album_id;
	UPDATE playlists SET playlist_remote_song_count = playlist_remote_song_count - (old.song_sp_id IS NOT NULL) + (new.song_sp_id IS NOT NULL) WHERE playlist_id IN (SELECT ps_playlist_id FROM playlist_songs WHERE ps_song_id = new.song_id);
END;

CREATE TRIGGER songs_update AFTER UPDATE ON songs BEGIN
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('songs', new.song_id, 'update');
END;

-- Runs before the row goes, so the playlist counts still see whether the song was remote.
CREATE TRIGGER songs_delete_members BEFORE DELETE ON songs BEGIN
	DELETE FROM playlist_songs WHERE ps_song_id = old.song_id;
	DELETE FROM object_flags WHERE objflags_object_type = 1 AND objflags_rowid = old.song_id;
END;

CREATE TRIGGER songs_delete AFTER DELETE ON songs BEGIN
	UPDATE artists SET artist_song_count = artist_song_count - 1, artist_remote_song_count = artist_remote_song_count - (old.song_sp_id IS NOT NULL) WHERE artist_id = old.song_artist_id;
	UPDATE albums SET album_song_count = album_song_count - 1, album_remote_song_count = album_remote_song_count - (old.song_sp_id IS NOT NULL) WHERE album_id = old.song_album_id;
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('songs', old.song_id, 'delete');
END;

CREATE TRIGGER playlist_songs_insert AFTER INSERT ON playlist_songs BEGIN
	UPDATE playlists SET playlist_song_count = playlist_song_count + 1, playlist_remote_song_count = playlist_remote_song_count + (SELECT COUNT(*) FROM songs WHERE song_id = new.ps_song_id AND song_sp_id IS NOT NULL) WHERE playlist_id = new.ps_playlist_id;
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('playlist_songs', new.ps_id, 'insert');
END;

CREATE TRIGGER playlist_songs_delete AFTER DELETE ON playlist_songs BEGIN
	UPDATE playlists SET playlist_song_count = playlist_song_count - 1, playlist_remote_song_count = playlist_remote_song_count - (SELECT COUNT(*) FROM songs WHERE song_id = old.ps_song_id AND song_sp_id IS NOT NULL) WHERE playlist_id = old.ps_playlist_id;
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('playlist_songs', old.ps_id, 'delete');
END;

CREATE TRIGGER playlists_insert AFTER INSERT ON playlists BEGIN
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('playlists', new.playlist_id, 'insert');
END;

CREATE TRIGGER playlists_update AFTER UPDATE OF playlist_name, playlist_flags ON playlists BEGIN
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('playlists', new.playlist_id, 'update');
END;

CREATE TRIGGER playlists_delete AFTER DELETE ON playlists BEGIN
	DELETE FROM playlist_songs WHERE ps_playlist_id = old.playlist_id;
	DELETE FROM object_flags WHERE objflags_object_type = 2 AND objflags_rowid = old.playlist_id;
	INSERT INTO change_log (cl_table, cl_rowid, cl_action) VALUES ('playlists', old.playlist_id, 'delete');
END;
