#!/usr/bin/env bash
# Builds the program, starts the cloud server stand-in on 127.0.0.1 and the program against it.
# Usage: ./run.sh [RUN_DIR] [PORT]   (the app keeps its data in RUN_DIR/.memento; default ./run, 8765)
# With no DISPLAY the program runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"
run_dir=$(mkdir -p "${1:-run}" && cd "${1:-run}" && pwd); port=${2:-8765}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$PWD/target/classes:$(cat target/classpath.txt)"
mkdir -p "$run_dir/.memento"
config="$run_dir/.memento/config.properties"
grep -v '^cloud_server_url=' "$config" 2>/dev/null > "$config.new" || true
echo "cloud_server_url=http://127.0.0.1:$port" >> "$config.new" && mv "$config.new" "$config"
java -cp "$cp" com.ixvara.stubs.cloud.CloudServerStandIn "$port" "$run_dir/cloud.json" &
server=$!
trap 'kill $server' EXIT
cd "$run_dir"
if [ -n "${DISPLAY:-}" ]; then java -cp "$cp" com.ixvara.mementofx.Main --portable
else xvfb-run -a -s "-screen 0 1600x1000x24" java -cp "$cp" com.ixvara.mementofx.Main --portable; fi
