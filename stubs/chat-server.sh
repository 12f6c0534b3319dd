#!/usr/bin/env bash
# Stand-in for the live chat's servers on this machine (see README): prosody as the XMPP server
# livechat.example:5222, and http_standin.py as its HTTPS endpoints on 127.0.0.1:443.
#   stubs/chat-server.sh start   installs prosody if missing, makes the certificate, truststore,
#                                hosts file, operators op1/op2/op3 and visitors visitor1/visitor2
#                                (password "secret"), and starts both servers
#   stubs/chat-server.sh stop    stops both by their pids
# Everything lives in STANDIN_DIR (default target/standin); HTTP data in STANDIN_DIR/http.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${STANDIN_DIR:-$here/../target/standin}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
domain=livechat.example

wait_port() {
  for _ in $(seq 1 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "port $1 did not open" >&2
  return 1
}

stop() {
  for pidfile in "$dir/prosody.pid" "$dir/http.pid"; do
    if [ -f "$pidfile" ]; then
      kill "$(cat "$pidfile")" 2>/dev/null || true
      rm -f "$pidfile"
    fi
  done
}

start() {
  command -v prosody >/dev/null || { apt-get update -q && apt-get install -y -q prosody; }
  stop
  echo "127.0.0.1 $domain support-chat.example" > "$dir/hosts"
  if [ ! -f "$dir/truststore.jks" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout "$dir/$domain.key" \
      -out "$dir/$domain.crt" -subj "/CN=$domain" -addext "subjectAltName=DNS:$domain,DNS:support-chat.example" 2>/dev/null
    keytool -importcert -noprompt -alias $domain -file "$dir/$domain.crt" \
      -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit >/dev/null
  fi
  printf '[operators]\nop1@%s=Operator One\nop2@%s=Operator Two\n' $domain $domain > "$dir/groups.txt"
  sed "s|@DIR@|$dir|g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
  mkdir -p "$dir/prosody-data" "$dir/http"
  for user in op1 op2 op3 visitor1 visitor2; do
    prosodyctl --config "$dir/prosody.cfg.lua" register $user $domain secret >/dev/null
  done
  # op3 is an operator without a display name: an item with no name in op1's roster, and back
  roster="$dir/prosody-data/${domain//./%2e}/roster"
  mkdir -p "$roster"
  for pair in "op1 op3" "op3 op1"; do
    set -- $pair
    printf 'return { ["%s@%s"] = { subscription = "both"; groups = { operators = true } } };\n' $2 $domain > "$roster/$1.dat"
  done
  nohup prosody --config "$dir/prosody.cfg.lua" -F >"$dir/prosody.out" 2>&1 &
  nohup python3 "$here/http_standin.py" "$dir/http" "$dir/$domain.crt" "$dir/$domain.key" >"$dir/http.log" 2>&1 &
  echo $! > "$dir/http.pid"
  wait_port 5222
  wait_port 443
}

"${1:-start}"
