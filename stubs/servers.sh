#!/usr/bin/env bash
# Starts/stops the local stand-ins for the app's servers (all on 127.0.0.1). Usage: stubs/servers.sh start|stop
# State (logs, pids, trust store, uploads) goes to stubs/server/run/ (git-ignored).
set -u
cd "$(dirname "$0")/.."
RUN=stubs/server/run
mkdir -p "$RUN"

XMPP=stubs/xmpp
export PROSODYCTL="prosodyctl --config $PWD/$XMPP/prosody.cfg.lua" # for the sign-in stand-in (LocalServer)

start_xmpp() {
	# XMPP (prosody): started after the HTTP stand-in, whose key and certificate it takes for TLS.
	if [ -f "$XMPP/run/prosody.pid" ] && kill -0 "$(cat "$XMPP/run/prosody.pid")" 2>/dev/null; then echo "prosody already running"; return 0; fi
	mkdir -p "$XMPP/run"
	prosody -F --config "$PWD/$XMPP/prosody.cfg.lua" >> "$XMPP/run/stdout.log" 2>&1 &
	for _ in $(seq 50); do
		if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "prosody listening on 127.0.0.1:5222 and :5822"; return 0; fi
		kill -0 $! 2>/dev/null || break
		sleep 0.2
	done
	echo "prosody did not start" >&2; cat "$XMPP/run/stdout.log" "$XMPP/run/prosody.log" >&2; return 1
}

stop_xmpp() {
	local pid
	pid=$(cat "$XMPP/run/prosody.pid" 2>/dev/null) || return 0
	kill "$pid" 2>/dev/null
	for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	rm -f "$XMPP/run/prosody.pid"
}

start_http() {
	if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then echo "LocalServer already running"; return 0; fi
	: > "$RUN/server.log"
	java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED stubs/server/LocalServer.java stubs/server "$RUN" \
		>> "$RUN/server.log" 2>&1 &
	echo $! > "$RUN/server.pid"
	for _ in $(seq 150); do
		if grep -q '\[LocalServer\] ready' "$RUN/server.log"; then grep 'trust store\|port ' "$RUN/server.log"; return 0; fi
		kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break
		sleep 0.2
	done
	echo "LocalServer did not start" >&2; cat "$RUN/server.log" >&2; return 1
}

stop_http() {
	[ -f "$RUN/server.pid" ] && kill "$(cat "$RUN/server.pid")" 2>/dev/null
	rm -f "$RUN/server.pid"
}

case "${1:-}" in
	start) start_http && start_xmpp ;;
	stop) stop_http; stop_xmpp ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
