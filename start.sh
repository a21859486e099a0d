#!/usr/bin/env bash
# Starts the MongoDB stand-in on localhost:27017 (unless a server answers there already), then the
# Equinox console with all bundles. Build first with: mvn -B install
cd "$(dirname "$0")/launch/target" || exit 1
answers() { (exec 3<>/dev/tcp/localhost/27017) 2>/dev/null; }
if ! answers; then
	java -cp "mongo/*:osgi/slf4j-api.jar:osgi/slf4j-simple.jar" de.bwaldvogel.mongo.InMemoryMongoServer > mongo.log 2>&1 &
	trap "kill $!" EXIT
	for _ in $(seq 50); do answers && break; sleep 0.2; done
fi
cd osgi && java -jar org.eclipse.osgi.jar -console -consoleLog -configuration configuration
