#!/bin/bash
# Start command: LoginActivity under Robolectric with the stand-ins running (scripts/servicios.sh);
# prints the texts on screen and writes target/pantalla-login.png (src/test/java/.../ArrancarApp.kt).
set -e
cd "$(dirname "$0")/.."
bash scripts/servicios.sh
mvn -q test -Dtest=ArrancarApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
