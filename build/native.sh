#!/usr/bin/env bash
# Builds each native library under src/main/jni/<name>/ (its *.c files) with gcc into
# <target>/native/lib<name>.so, which surefire finds through -Djava.library.path.
# A library's LIBS file, if there is one, names the pkg-config packages it links with.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/native
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for d in src/main/jni/*/; do
  [ -n "$(ls "$d"*.c 2>/dev/null)" ] || continue
  name=$(basename "$d")
  flags=""
  if [ -f "$d/LIBS" ]; then flags=$(pkg-config --cflags --libs $(cat "$d/LIBS")); fi
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o $t/native/lib$name.so "$d"*.c $flags -lpthread
done
