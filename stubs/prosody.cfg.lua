-- Stand-in for the live chat's XMPP server: Debian's prosody on 127.0.0.1:5222, TLS required.
-- chat-server.sh copies this file into the stand-in folder and puts that folder in for @DIR@.
run_as_root = true
daemonize = false
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/prosody-data"
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "groups" }
modules_disabled = { "s2s"; "s2s_auth_certs" }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"
groups_file = "@DIR@/groups.txt"

VirtualHost "livechat.example"
    ssl = { certificate = "@DIR@/livechat.example.crt"; key = "@DIR@/livechat.example.key" }
