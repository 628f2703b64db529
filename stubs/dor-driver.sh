#!/usr/bin/env bash
# Stand-in for the DOR card driver (hardware driver and its devices): not the real driver. It
# makes plain files in the layout DOR reads under /proc/driver/domhub/ (one card, two pairs,
# three DOMs: pair0 A and B, pair1 A) and joins each DOM's device file to a DOM stand-in port
# through a pseudo-terminal made by socat. The folder does not follow power or softboot writes.
#
# usage: stubs/dor-driver.sh FOLDER BASEPORT
#   FOLDER    where driver/ and dev/ are made (created if missing)
#   BASEPORT  first port of the DOM stand-in (java standin.dom.DOMStandIn -configboot ...)
# Prints the two -D settings for STF, then keeps socat running until killed.
set -euo pipefail

if [ $# -ne 2 ]; then
    echo "usage: $0 FOLDER BASEPORT" >&2
    exit 1
fi
if ! command -v socat >/dev/null; then
    echo "$0: socat not found (apt-get install socat)" >&2
    exit 1
fi

mkdir -p "$1"
dir=$(cd "$1" && pwd)
base=$2
driver=$dir/driver
dev=$dir/dev/dhc
rm -rf "$driver" "$dir/dev"
mkdir -p "$dir/dev" "$driver/card0"

echo 4096 > "$driver/bufsiz"
: > "$driver/pwrall"
echo "FREV 23" > "$driver/card0/fpga"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null; exit 0' INT TERM
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

# DOM slots in port order: card 0, pair, dom; the fourth slot (pair1 B) has no DOM.
n=0
for slot in 0A 0B 1A 1B; do
    pair=$driver/card0/pair${slot:0:1}
    mkdir -p "$pair/dom${slot:1:1}"
    echo "pair ${slot:0:1} plugged in." > "$pair/is-plugged"
    echo "pair ${slot:0:1} power on." > "$pair/pwr"
    if [ $n -lt 3 ]; then
        echo "dom ${slot:1:1} communicating" > "$pair/dom${slot:1:1}/is-communicating"
        socat "pty,link=${dev}0w${slot:0:1}d${slot:1:1},raw,echo=0,min=0,time=0" \
              "tcp:127.0.0.1:$((base + n))" &
        pids+=($!)
    else
        echo "dom ${slot:1:1} NOT communicating" > "$pair/dom${slot:1:1}/is-communicating"
    fi
    n=$((n + 1))
done

# Waits for socat's device files, then checks that every socat is still running (it ends at
# once if no DOM stand-in listens on its port).
for try in $(seq 50); do
    ready=1
    for f in "${dev}0w0dA" "${dev}0w0dB" "${dev}0w1dA"; do
        [ -e "$f" ] || ready=0
    done
    [ $ready = 1 ] && break
    sleep 0.1
done
sleep 0.2
for p in "${pids[@]}"; do
    if [ $ready != 1 ] || ! kill -0 "$p" 2>/dev/null; then
        echo "$0: socat ended; is the DOM stand-in on ports $base-$((base + 2))?" >&2
        exit 1
    fi
done

echo "-Dstf.dor.driver=$driver/ -Dstf.dor.devices=$dev"
wait
