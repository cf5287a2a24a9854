#!/bin/bash
# Lays the app's sources out for the compilers as links into src/main/java, less the files that
# app/left-out.txt names (paths under src/main/java, one a line, # starts a comment); LEFT_OUT_LIST
# names another list instead (/dev/null compiles the whole tree).
set -e
target="$1"; root="$2"
rm -rf "$target/src"; mkdir -p "$target/src"
cp -as "$root/src/main/java/." "$target/src/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "${LEFT_OUT_LIST:-$root/app/left-out.txt}" | while read -r path; do
    if [ -n "$path" ]; then rm -rf "$target/src/$path"; fi
done
exit 0
