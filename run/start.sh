#!/usr/bin/env bash
# Starts the backup service or the desktop UI from a checkout, after `mvn -B verify`: the working
# directory is run/ (setup.properties puts config, data and logs under it, so both programs share
# config/webserver.json), the native libraries are the stand-ins of stubs/native, and the build's jar
# stands in as lib/a5service.jar or lib/a5gui.jar (ApplicationInfoParser reads its Version section).
#   bash run/start.sh service
#   bash run/start.sh ui          (under Xvfb where there is no display: DISPLAY=:99)
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
    service) main=com.jalvelio.service.web.ServiceMain; jar=a5service.jar; heap=service.memory ;;
    ui) main=com.jalvelio.ui.main.UiLauncher; jar=a5gui.jar; heap=application.memory ;;
    *) echo "usage: bash run/start.sh service|ui" >&2; exit 2 ;;
esac
shift
mkdir -p lib config
cp ../target/jalvelio-backup-1.0-SNAPSHOT.jar "lib/$jar"
if [ ! ../target/classpath.txt -nt ../pom.xml ]; then
    (cd .. && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
fi
# The heap size saved on the options page's Advanced tab (megabytes; the profile's value wins, as in
# the service's settings), when one is saved.
mb=$({ cat config/a5backup.properties config/a5profile.properties 2>/dev/null || true; } \
    | sed -n "s/^${heap//./\\.}[[:space:]]*[=:][[:space:]]*\([0-9][0-9]*\)[[:space:]]*$/\1/p" | tail -n 1)
exec java ${mb:+-Xmx${mb}m} -Djava.library.path=../stubs/native/build -cp "../target/classes:$(cat ../target/classpath.txt)" "$main" "$@"
