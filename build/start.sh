#!/usr/bin/env bash
# The start: bash build/start.sh FEATURE ACTION 'JSON_ARGS' [CAMERAS.json]
# Runs MainActivity under Robolectric (src/test/java/com/welvera/logistyalma/Start.java) and calls the action.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
cameras=${4:-}
[ -z "$cameras" ] || cameras=$(readlink -f "$cameras")
out=$(mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true \
  -Dstart.feature="$1" -Dstart.action="$2" -Dstart.args="${3:-[]}" -Dstart.cameras="$cameras" 2>&1) \
  || { echo "$out" | grep -v '^\s*at ' | tail -40; exit 1; }
echo "$out" | grep -E '^(screen|result): '
