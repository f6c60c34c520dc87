-- Prosody (Debian) as the XMPP server both programs log in to; stubs/start runs it with this file,
-- from the folder stubs/data, so the accounts land in stubs/data/prosody/localhost/accounts/.
run_as_root = true
interfaces = { "127.0.0.1" }
data_path = "prosody"
log = { info = "*console" }
plugin_paths = { CFG_CONFIGDIR, "/usr/lib/prosody/modules" } -- stubs/, the folder of this file; prosody-modules' mod_privacy_lists
modules_enabled = { "roster", "saslauth", "disco", "vcard", "vcard_empty", "register", "privacy_lists", "ping" }
modules_disabled = { "s2s", "tls", "posix" } -- posix: runs in the foreground, stubs/start backgrounds it
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
proxy65_ports = { 5005 } -- not 5000, often taken, nor 7777, Smack's own local SOCKS5 proxy

VirtualHost "localhost"

Component "proxy.localhost" "proxy65"
	proxy65_address = "127.0.0.1"
