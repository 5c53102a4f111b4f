#!/usr/bin/env bash
# Installs what the build needs from Debian when missing: aapt 1, the framework-res.apk it links
# against and unzip. The npm package cordova-android is installed by build/android.sh.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && apt-get install -y -qq "${need[@]}"
fi
