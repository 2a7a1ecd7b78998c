#!/usr/bin/env bash
# Starts one plug-in in the stand-in IDE on a file, with the backend stand-in on this machine.
#   ./start.sh aicoding path/to/File.java
#   ./start.sh corus path/to/File.java
# BACKEND_PORT (8765) and BACKEND_KEYS (test-key) set the backend stand-in; the plug-in keeps its
# config file under run/<plug-in>/.config, so it is loaded again on the next start.
set -euo pipefail
plugin=${1:?usage: ./start.sh aicoding|corus FILE}
file=${2:?usage: ./start.sh aicoding|corus FILE}
root=$(cd "$(dirname "$0")" && pwd)
case "$plugin" in
    aicoding) jar=$root/001_aicoding/target/aicoding.jar ;;
    corus) jar=$root/002_corus/target/corus.jar ;;
    *) echo "unknown plug-in: $plugin" >&2; exit 2 ;;
esac
ide=$root/stubs/intellij/target/intellij-standin-1.0.0.jar
server=$root/stubs/server/target/backend-server.jar
[ -f "$jar" ] && [ -f "$ide" ] && [ -f "$server" ] || mvn -q -B -f "$root/pom.xml" package -DskipTests

port=${BACKEND_PORT:-8765}
home=$root/run/$plugin
mkdir -p "$home/.config"
java -jar "$server" --port "$port" --keys "${BACKEND_KEYS:-test-key}" > "$home/backend.log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q "listening" "$home/backend.log" && break; sleep 0.2; done

host_option=()
if [ "$plugin" = aicoding ]; then
    # aicoding reads its backend from the active profile of its config file
    config=$home/.config/aicoding-config.json
    [ -f "$config" ] || echo "{\"mode\": \"main\", \"main\": {\"host\": \"http://127.0.0.1:$port/api/backend\"}}" > "$config"
else
    host_option=("-Dcorus.host=http://127.0.0.1:$port")
fi
java -Duser.home="$home" "${host_option[@]}" -cp "$ide:$jar" standin.ide.Launcher "$file"
