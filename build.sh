#!/usr/bin/env bash
# Builds the Bukkit stand-in (stubs/) and the plug-in with JDK 25 at release 21.
#   ./build.sh test   builds everything and runs the tests
#   ./build.sh run    builds, puts the plug-in into run/plugins/ and starts the stand-in server there
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q -f stubs/pom.xml install
case "${1:-test}" in
    test) mvn -B verify ;;
    run)
        mvn -B -q -DskipTests package
        mkdir -p run/plugins
        cp target/citybuild-1.0.jar run/plugins/
        cd run && exec java -cp "../stubs/target/bukkit-standin-1.0.jar:$HOME/.m2/repository/org/yaml/snakeyaml/2.5/snakeyaml-2.5.jar" org.bukkit.standin.StandInServer ;;
    *) echo "usage: ./build.sh [test|run]" >&2; exit 2 ;;
esac
