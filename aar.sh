#!/bin/sh
# usage: aar.sh <dir with *.aar> <classes dir> <generated R sources dir>
# Unpacks classes.jar of each AAR into <classes dir> and writes a stand-in R.java
# (non-final int fields from the AAR's R.txt) for the AAR's package.
set -e
aars=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd); gen=$(mkdir -p "$3" && cd "$3" && pwd)
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
n=0
for a in "$aars"/*.aar; do
  n=$((n+1))
  d="$tmp/$(basename "$a" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml)
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$gen/$(echo "$pkg" | tr . /)"
  sort -k2,2 -s "$d/R.txt" | awk -v pkg="$pkg" -v base=$((0x7f000000 + n * 65536)) '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    { if ($2 != t) { if (t != "") print "  }"; t = $2; print "  public static final class " t " {" }
      v = $4; if ($1 == "int" && $2 != "styleable") v = sprintf("0x%x", base + NR); else for (i = 5; i <= NF; i++) v = v " " $i
      print "    public static " $1 " " $3 " = " v ";" }
    END { if (t != "") print "  }"; print "}" }' > "$gen/$(echo "$pkg" | tr . /)/R.java"
done
