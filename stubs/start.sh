#!/usr/bin/env bash
# Starts the Git hosting stand-in (settings: stubs/githost.properties) and the stand-in Jira host with the app in it,
# pointed at the stand-in by the hosts file stubs/hosts and its trust store:  stubs/start.sh [port] [home-folder]
# port: 2990 by default. home-folder: target/jira-home by default, made from stubs/sample-home if it does not exist
# (users.properties and issues.properties are read from it). More settings as JAVA_OPTS, e.g.
# JAVA_OPTS="-Dhost.users=/path/users.properties -Dhost.issues=/path/issues.properties -Dhost.baseUrl=http://localhost:2990".
# Builds first when a jar is missing or older than its sources; MVN_FLAGS (e.g. -o) goes to every mvn call.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${1:-2990}"
HOME_DIR="${2:-target/jira-home}"
APP_JAR=target/jira-git-integration-1.0.0.jar
STUBS_JAR=stubs/target/jira-stubs-1.0.jar
CP_FILE=target/host-classpath.txt

if [ ! -f "$STUBS_JAR" ] || [ -n "$(find stubs/src stubs/pom.xml -newer "$STUBS_JAR" -print -quit)" ]; then
    mvn -q ${MVN_FLAGS:-} -f stubs/pom.xml install -DskipTests
fi
if [ ! -f "$APP_JAR" ] || [ -n "$(find src/main pom.xml "$STUBS_JAR" -newer "$APP_JAR" -print -quit)" ]; then
    mvn -q ${MVN_FLAGS:-} package -DskipTests
fi
if [ ! -f "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ] || [ stubs/pom.xml -nt "$CP_FILE" ]; then
    mvn -q ${MVN_FLAGS:-} dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$CP_FILE"
fi
if [ ! -d "$HOME_DIR" ]; then
    mkdir -p "$HOME_DIR"
    cp stubs/sample-home/* "$HOME_DIR"/
fi
java -cp "$STUBS_JAR:$(cat "$CP_FILE")" stubs.githost.GitHost stubs/githost.properties &
GITHOST_PID=$!
trap 'kill $GITHOST_PID 2>/dev/null' EXIT
while [ ! -f stubs/work/githost/truststore.jks ]; do sleep 1; done
java ${JAVA_OPTS:-} -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/work/githost/truststore.jks \
    -Dhost.port="$PORT" -Dhost.home="$HOME_DIR" -cp "$APP_JAR:$STUBS_JAR:$(cat "$CP_FILE")" stubs.host.JiraHost
