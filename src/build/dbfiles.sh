#!/usr/bin/env bash
# After compile: makes res/raw/ormlite_config.txt and assets/sample.zip (sample.db inside) from the
# db entities and adds them to target/resources.ap_ (aapt made it in generate-sources with the
# placeholder res/raw/ormlite_config.txt, so R.raw.ormlite_config already has its id).
set -euo pipefail
T=target
O=$T/dbfiles
rm -rf "$O"; mkdir -p "$O/pkg/res/raw" "$O/pkg/assets"
java -cp "$T/classes:$(cat "$T/compile-classpath.txt")" src/build/DbArtifacts.java "$O" > "$O/log.txt"
python3 - "$O" <<'PY'
import sqlite3, sys, zipfile, os
o = sys.argv[1]
db = os.path.join(o, 'sample.db')
con = sqlite3.connect(db)
con.executescript(open(os.path.join(o, 'sample.sql'), encoding='utf-8').read())
con.commit(); con.close()
with zipfile.ZipFile(os.path.join(o, 'pkg', 'assets', 'sample.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
    z.write(db, 'sample.db')
PY
cp "$O/ormlite_config.txt" "$O/pkg/res/raw/ormlite_config.txt"
cd "$O/pkg"
aapt remove ../../resources.ap_ res/raw/ormlite_config.txt assets/sample.zip >/dev/null 2>&1 || true
aapt add ../../resources.ap_ res/raw/ormlite_config.txt assets/sample.zip >/dev/null
