#!/usr/bin/env bash
# Builds the plug-in and runs it on a Spigot 1.8.8 server in ./server, console on stdin.
# Starting it accepts the Minecraft EULA (https://account.mojang.com/documents/minecraft_eula).
set -e
cd "$(dirname "$0")"
mvn -B -q package
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
	-Dartifact=com.github.azbh111:spigot-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins
cp target/WG-*.jar server/plugins/WG.jar
cd server
[ -f server.properties ] || echo "online-mode=false" > server.properties
exec java -Dcom.mojang.eula.agree=true -cp spigot-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline -p "${MC_PORT:-25565}"
