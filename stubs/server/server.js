// Stand-in for the music service's HTTP API, for running the player off-device (Node 20, no npm
// packages). It answers the JSON envelope {"method":..,"params":{"client":..,"userId":..,...}} on
// /service and /share with {"result":..,"error":null} or {"result":null,"error":{"code","message"}},
// always over HTTP 200, and keeps everything in memory. It does the service's own work: accounts,
// user ids by challenge and MurmurHash2 response, the catalogue of uploaded songs (server ids,
// upload ids, previews, tags, reassign), online peers, a mood map computed from the catalogue,
// artwork (a small PNG per album, served by GET), artwork preferences, playlists, listens and
// crash reports. Sign-in by password hash, song recognition and the social networks are plain
// stand-ins: recognition names no song for a silent clip and otherwise a catalogue song chosen
// from the clip's bytes; a social post is stored and answered ok.
//   POST /service, /share  JSON calls          POST /upload  binary uploads (previews, clips)
//   POST /error            crash report form   GET /artwork/<name>.png  solid colour from <name>
//   GET /state             JSON dump for tests
// Listens on 127.0.0.1, port $PORT or 18080.
'use strict';
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');

const PORT = Number(process.env.PORT) || 18080;
const BASE = `http://127.0.0.1:${PORT}`;
const LOCALHOST = 2130706433; // 127.0.0.1 as a host-order int
const PREVIEW = { offset: 0, length: 32768 }; // the slice of a new song's file the service asks for

const S = {
	users: new Map(),       // userId -> {id, challenge, confirmed, account}
	accounts: new Map(),    // lower-case name -> {name, password, email, devices:Set}
	songs: new Map(),       // serverId -> {id, key, title, artist, album, duration, owners:Set, preview}
	uploads: new Map(),     // uploadId -> {id, userId, localId, serverId}
	uploadOf: new Map(),    // userId + '\n' + localId -> uploadId
	previews: new Map(),    // preview fingerprint -> serverId
	aliases: new Map(),     // serverId folded into another song -> that song's id
	reassign: new Map(),    // userId -> [{uploadId, newId}] not yet told
	clips: new Map(),       // userId + '\n' + clip id -> Buffer of samples
	preferences: new Map(), // owner -> {songId: url}
	playlists: new Map(),   // owner -> playlists as last uploaded
	listens: [], crashReports: [], socialPosts: [], recognitions: [], lastId: 0,
};

class Fail extends Error {
	constructor(code, message) { super(message); this.code = code; }
}

// MurmurHash2, 32 bit, as commons-codec MurmurHash2.hash32(data, data.length, seed) computes it.
function murmur2(buf, seed) {
	const m = 0x5bd1e995, len = buf.length;
	let h = seed ^ len, i = 0;
	for (; i + 4 <= len; i += 4) {
		let k = Math.imul(buf.readInt32LE(i), m);
		k = Math.imul(k ^ (k >>> 24), m);
		h = Math.imul(h, m) ^ k;
	}
	switch (len - i) {
		case 3: h ^= buf[i + 2] << 16; // falls through
		case 2: h ^= buf[i + 1] << 8; // falls through
		case 1: h = Math.imul(h ^ buf[i], m);
	}
	h = Math.imul(h ^ (h >>> 13), m);
	return (h ^ (h >>> 15)) | 0;
}
const hashOf = (s) => murmur2(Buffer.from(String(s), 'utf8'), 0) >>> 0;

// ---- PNG: one solid colour, encoded with node's zlib ----
function png(size, [r, g, b]) {
	const chunk = (type, data) => {
		const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
		const out = Buffer.alloc(body.length + 8);
		out.writeUInt32BE(data.length, 0);
		body.copy(out, 4);
		out.writeUInt32BE(zlib.crc32(body), body.length + 4);
		return out;
	};
	const ihdr = Buffer.alloc(13);
	ihdr.writeUInt32BE(size, 0);
	ihdr.writeUInt32BE(size, 4);
	ihdr[8] = 8; // bit depth; colour type 2 (RGB), no interlace
	ihdr[9] = 2;
	const row = Buffer.alloc(1 + 3 * size); // filter byte 0, then the pixels
	for (let x = 0; x < size; x++) row.set([r, g, b], 1 + 3 * x);
	const pixels = Buffer.concat(new Array(size).fill(row));
	return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
		chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(pixels)), chunk('IEND', Buffer.alloc(0))]);
}
const colourOf = (name) => { const h = hashOf(name); return [h >>> 16 & 255, h >>> 8 & 255, h & 255]; };
const artworkUrl = (name) => `${BASE}/artwork/${encodeURIComponent(name)}.png`;

// ---- users, accounts, songs ----
const newId = (prefix) => prefix + (++S.lastId) + crypto.randomBytes(3).toString('hex');
const ownerOf = (user) => user.account ? 'account:' + user.account : 'user:' + user.id;
const songOf = (id) => S.songs.get(S.aliases.get(id) ?? id); // a folded id still names its song
const songOut = (s) => ({ title: s.title, songId: s.id, artist: s.artist, album: s.album });

const peerOf = (user) => ({
	userId: user.id, publicPort: 0, privatePort: 0, publicAddress: LOCALHOST, privateAddresses: [LOCALHOST],
});
const peers = (users) => ({ p2pSessionId: newId('ps'), peers: users.map(peerOf) });

function joinAccount(user, key) {
	if (user.account) S.accounts.get(user.account).devices.delete(user.id);
	user.account = key;
	S.accounts.get(key).devices.add(user.id);
}

// The catalogue knows a song by its tags and length, so one song uploaded from several devices gets
// one server id; the id is derived from that key, so it is the same whatever the upload order.
// The tags of a song folded into another (see receivePreview) name that other song from then on.
function catalogue(item, user) {
	const title = item.title ?? '', artist = item.artist ?? '', album = item.album ?? '', duration = item.duration;
	const key = [title, artist, album].map((t) => t.trim().toLowerCase()).join('\n') + '\n' + duration;
	let id = 's' + hashOf(key).toString(16), song;
	while ((song = songOf(id)) && song.key !== key && !S.aliases.has(id)) id += 'x';
	const isNew = !song;
	if (isNew) S.songs.set(id, song = { id, key, title, artist, album, duration, owners: new Set(), preview: null });
	song.owners.add(user.id);
	return { song, isNew };
}

// Two songs of the same length whose previews are the same bytes are one song: the later one is
// folded into the earlier, and every device that uploaded it is told through "reassign" in its
// next answer.
function receivePreview(upload, data) {
	const song = S.songs.get(upload.serverId);
	if (!song || !data.length) return;
	const print = murmur2(data, 0) + ':' + data.length + ':' + song.duration;
	const same = S.previews.get(print);
	if (same === undefined || same === song.id || !S.songs.has(same)) {
		song.preview = print;
		S.previews.set(print, song.id);
		return;
	}
	const into = S.songs.get(same);
	for (const u of S.uploads.values()) {
		if (u.serverId !== song.id) continue;
		u.serverId = into.id;
		if (!S.reassign.has(u.userId)) S.reassign.set(u.userId, []);
		S.reassign.get(u.userId).push({ uploadId: u.id, newId: into.id });
	}
	song.owners.forEach((o) => into.owners.add(o));
	S.songs.delete(song.id);
	for (const [from, to] of S.aliases) if (to === song.id) S.aliases.set(from, into.id);
	S.aliases.set(song.id, into.id);
}

// A song's mood is its artist's group (at most 8 moods); moods relate by how close their mean song
// lengths are. Only the asked songs are placed, so every mood sent has songs and its index holds.
function moodMap(ids) {
	const known = [...new Set(ids)];
	const artists = [...new Set(known.map((id) => songOf(id).artist.trim().toLowerCase()))].sort();
	const moods = artists.slice(0, 8).map(() => ({ songs: [], length: 0 }));
	for (const id of known) {
		const s = songOf(id), mood = moods[artists.indexOf(s.artist.trim().toLowerCase()) % moods.length];
		mood.songs.push(id);
		mood.length += s.duration;
	}
	moods.forEach((m) => { m.length /= m.songs.length; });
	return moods.map((a) => ({
		relations: moods.map((b, j) => ({ mood: j, relation: (1 / (1 + Math.abs(a.length - b.length) / 60)).toFixed(3) })),
		songs: a.songs,
	}));
}

// Songs of one album share one artwork; a song with a preferred artwork gets a group of its own.
// The choices are the album's picture first, then the artist's and the song's own.
function artworks(ids, user) {
	const prefs = S.preferences.get(ownerOf(user)) || {};
	const groups = new Map();
	for (const id of new Set(ids)) {
		const s = songOf(id);
		const key = prefs[id] ? 'song\n' + id : 'album\n' + s.artist.toLowerCase() + '\n' + s.album.toLowerCase();
		if (!groups.has(key)) {
			const urls = [artworkUrl(`album ${s.artist} - ${s.album}`), artworkUrl(`artist ${s.artist}`), artworkUrl(`song ${s.title}`)];
			const ordered = prefs[id] ? [prefs[id], ...urls.filter((url) => url !== prefs[id])] : urls;
			groups.set(key, { songIds: [], urls: ordered.map((url) => ({ url })) });
		}
		groups.get(key).songIds.push(id);
	}
	return [...groups.values()];
}

// A clip is silent when every 16-bit (big-endian) sample is within a hair of zero.
function silent(clip) {
	for (let i = 0; i + 1 < clip.length; i += 2) {
		if (Math.abs(clip.readInt16BE(i)) > 64) return false;
	}
	return true;
}

function recognize(p, user) {
	const clip = S.clips.get(user.id + '\n' + p.songId);
	const ids = [...S.songs.keys()].sort();
	const song = silent(clip) || !ids.length ? null : S.songs.get(ids[(murmur2(clip, 0) >>> 0) % ids.length]);
	S.recognitions.push({ userId: user.id, clip: p.songId, bytes: clip.length, frequency: p.frequency, songId: song ? song.id : null });
	return song ? { song: songOut(song) } : {};
}

function social(p, user) {
	switch (p.method) {
		case 'getCredentials': return {};
		case 'getVenues': return {
			code: 200,
			data: { groups: [{ type: 'nearby', venues: [{ id: 1, name: 'Main Square', distance: 120 }, { id: 2, name: 'Record Shop', distance: 340 }] }] },
		};
		case 'share':
			S.socialPosts.push({ userId: user.id, network: p.socialNetwork, message: p.socialMsg ?? null, songs: p.songs });
			return { posted: p.songs.length };
	}
}

function account(user) {
	if (!user.account) throw new Fail(3002, 'this device is not signed in to an account');
	return S.accounts.get(user.account);
}

const METHODS = {
	login(p, user) {
		if (!('response' in p)) {
			const u = { id: newId('u'), challenge: crypto.randomBytes(8).toString('hex'), confirmed: false, account: null };
			S.users.set(u.id, u);
			return { challenge: u.challenge, userId: u.id };
		}
		const u = S.users.get(p.userId);
		if (!u) throw new Fail(1001, 'unknown user id');
		if (p.response !== murmur2(Buffer.from(u.challenge, 'utf8'), 0x1a2b3c4d)) throw new Fail(1002, 'challenge response does not match');
		u.confirmed = true;
		return { userId: u.id };
	},
	account_register(p, user) {
		const name = p.account.trim(), key = name.toLowerCase();
		if (!name) throw new Fail(3005, 'account name is empty');
		const existing = S.accounts.get(key);
		if (p.login === true) {
			if (!existing) throw new Fail(3004, `account ${name} does not exist`);
			if (existing.password !== p.password) throw new Fail(3003, 'wrong password');
		} else {
			if (existing) throw new Fail(3001, `account name ${name} is already taken`);
			S.accounts.set(key, { name, password: p.password, email: p['e-mail'], devices: new Set() });
		}
		joinAccount(user, key);
		return { account: S.accounts.get(key).name };
	},
	account_change_password(p, user) {
		const a = account(user);
		if (a.password !== p.oldPassword) throw new Fail(3003, 'wrong password');
		a.password = p.newPassword;
		return {};
	},
	account_get_features: (p, user) => ({ features: ['sync', 'recognize', 'share'], account: user.account ? account(user).name : null }),
	upload_songs(p, user) {
		const out = { songsIds: {}, songsUploadIds: {} }, asked = [];
		for (const item of p.songs) {
			const localId = item.localId, { song, isNew } = catalogue(item, user);
			let upload = S.uploads.get(S.uploadOf.get(user.id + '\n' + localId));
			if (!upload) {
				upload = { id: newId('up'), userId: user.id, localId };
				S.uploads.set(upload.id, upload);
				S.uploadOf.set(user.id + '\n' + localId, upload.id);
			}
			upload.serverId = song.id;
			out.songsIds[localId] = song.id;
			out.songsUploadIds[localId] = upload.id;
			if (isNew) asked.push(upload.id);
		}
		if (asked.length) out.preview = { part: asked, ...PREVIEW };
		return out;
	},
	get_mood_map: (p) => ({ moods: moodMap(p.songs) }),
	upload_playlists(p, user) {
		S.playlists.set(ownerOf(user), p.playlists);
		return {};
	},
	get_artwork: (p, user) => ({ artworks: artworks(p.songs, user) }),
	artwork_preference(p, user) {
		const prefs = S.preferences.get(ownerOf(user)) || {};
		for (const e of p.preferences) prefs[e.songId] = e.url;
		S.preferences.set(ownerOf(user), prefs);
		return {};
	},
	get_tags(p) {
		const songs = {};
		for (const id of p.songs) {
			const s = songOf(id);
			songs[id] = { artist: s.artist, album: s.album, title: s.title };
		}
		return { songs };
	},
	get_account_online_peers(p, user) {
		return peers([...account(user).devices].filter((id) => id !== user.id).map((id) => S.users.get(id)));
	},
	get_song_peers(p, user) {
		return peers([...songOf(p.songId).owners].filter((id) => id !== user.id).map((id) => S.users.get(id)));
	},
	song_recognize: recognize,
	upload_listens(p, user) {
		for (const l of p.listens) S.listens.push({ userId: user.id, ...l });
		return {};
	},
	social,
};

// ---- HTTP ----
function call(text) {
	try {
		const { method, params: p } = JSON.parse(text);
		let user = null;
		if (method !== 'login') {
			user = S.users.get(p.userId);
			if (!user || !user.confirmed) throw new Fail(1001, 'bad user id');
		}
		const result = METHODS[method](p, user);
		if (user && method !== 'get_tags' && S.reassign.has(user.id)) { // never inside get_tags: the client would recurse
			result.reassign = S.reassign.get(user.id);
			S.reassign.delete(user.id);
		}
		return { result, error: null };
	} catch (e) {
		if (!(e instanceof Fail)) console.error(e);
		return { result: null, error: { code: e instanceof Fail ? e.code : 500, message: e.message } };
	}
}

// Binary uploads: the bytes as the body, the rest in the query
// (userId, type, uploadId, offset, length). type "preview" or "fingerprint" is a slice of a song
// the service asked for (one of an upload it does not know is taken and dropped); any other type
// ("recognize") is a recorded clip, named by uploadId, that song_recognize then names as songId.
function upload(query, data) {
	const user = S.users.get(query.get('userId'));
	if (!user || !user.confirmed) return { result: null, error: { code: 1001, message: 'bad user id' } };
	const id = query.get('uploadId'), type = query.get('type');
	if (type === 'preview' || type === 'fingerprint') {
		const u = S.uploads.get(id);
		if (u && u.userId === user.id) receivePreview(u, data);
	} else {
		S.clips.set(user.id + '\n' + id, data);
	}
	return { result: { ok: true }, error: null };
}

// Crash reports come as a form post.
function crashReport(text) {
	const report = { received: new Date().toISOString() };
	for (const pair of text.split('&')) {
		const at = pair.indexOf('=');
		report[pair.slice(0, at)] = decodeURIComponent(pair.slice(at + 1).replace(/\+/g, ' '));
	}
	S.crashReports.push(report);
	return 'OK\n';
}

function state() {
	return {
		users: [...S.users.values()].map((u) => ({ userId: u.id, account: u.account && S.accounts.get(u.account).name })),
		accounts: [...S.accounts.values()].map((a) => ({ name: a.name, email: a.email })),
		songs: [...S.songs.values()].map(songOut),
		uploads: [...S.uploads.values()],
		reassignPending: Object.fromEntries(S.reassign),
		recognitions: S.recognitions,
		artworkPreferences: Object.fromEntries(S.preferences),
		playlists: Object.fromEntries(S.playlists),
		listens: S.listens,
		crashReports: S.crashReports,
		socialPosts: S.socialPosts,
	};
}

function send(res, status, type, body) {
	res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
	res.end(body);
}
const sendJson = (res, obj) => send(res, 200, 'application/json; charset=utf-8', JSON.stringify(obj));

const server = http.createServer((req, res) => {
	const chunks = [];
	req.on('error', () => {}); // a client may open a connection and drop it without a request
	res.on('error', () => {});
	const url = new URL(req.url, BASE);
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		const data = Buffer.concat(chunks), path = url.pathname;
		if (path.startsWith('/artwork/')) {
			return send(res, 200, 'image/png', png(64, colourOf(decodeURIComponent(path.slice(9, -4)))));
		}
		switch (path) {
			case '/state': return sendJson(res, state());
			case '/service': case '/share': return sendJson(res, call(data.toString('utf8')));
			case '/upload': return sendJson(res, upload(url.searchParams, data));
			case '/error': return send(res, 200, 'text/plain', crashReport(data.toString('utf8')));
			default: return send(res, 404, 'text/plain', 'not found\n');
		}
	});
});

server.on('error', (e) => { console.error(`music service stand-in: ${e.message}`); process.exit(1); });
server.listen(PORT, '127.0.0.1', () => console.log(`music service stand-in listening on ${BASE}`));
for (const signal of ['SIGTERM', 'SIGINT']) {
	process.on(signal, () => {
		server.close(() => process.exit(0));
		server.closeAllConnections();
	});
}
