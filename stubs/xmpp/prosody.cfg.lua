-- Local stand-in for the app's XMPP server (Prosody 0.12), 127.0.0.1 only, TLS required (the key and
-- certificate of the local HTTP server, stubs/server/run/server.key and .crt), plain passwords.
-- Started and stopped by stubs/servers.sh; data, log and pid go to run/ beside this file (git-ignored).
local base = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$")
run_as_root = true
daemonize = false
pidfile = base .. "/run/prosody.pid"
data_path = base .. "/run/data"
log = { info = base .. "/run/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222, 5822 } -- IMConstants PROD/STAGING and DEV ports
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}
plugin_paths = { base .. "/plugins" }
modules_enabled = { "tls", "heyu_auth", "heyu_receipts", "heyu_buddies", "smack3_muc_compat", "roster", "saslauth", "disco",
	"offline", "lastactivity", "ping", "time", "version", "uptime", "vcard_legacy", "private", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs" }
c2s_require_encryption = true
ssl = { key = base .. "/../server/run/server.key", certificate = base .. "/../server/run/server.crt" }
authentication = "internal_plain"
storage = "internal"
certificates = base .. "/run"

-- mod_heyu_auth: the token file that the local HTTP server (stubs/server) shares, and the tts of a login
heyu_tokens_file = os.getenv("HEYU_TOKENS") or (base .. "/../server/run/tokens.txt")
heyu_tts = 900000
heyu_buddies_file = base .. "/../server/run/buddies.txt" -- lines "user user" of each buddy match
heyu_inactive_file = base .. "/inactive.txt" -- lines "user code": logins refused with account-inactive-<code>

VirtualHost "im-service.example"

Component "vgc.im-service.example" "muc"
	modules_enabled = { "heyu_vgc" }
	muc_room_default_persistent = true
	muc_room_default_members_only = true
	muc_room_default_public_jids = true

Component "muc.im-service.example" "muc"
	modules_enabled = { "heyu_chatrooms" }
	heyu_chatrooms_file = base .. "/chatrooms.txt"
