#!/usr/bin/env bash
# Starts, on 127.0.0.1 only, the hosts the app talks to, each with a few small files made fresh
# on every run: Samba (share Public, login admin/admin; stands in for the router's SMB disks),
# vsftpd (anonymous FTP; the FTP router's disks) and stubs/router/RouterStandIn.java (stands in
# for the router itself: UDP beacon, /sys_ver.asp, DLNA pages and media files).
# Installs what is missing with apt-get first. Run from the project root: bash stubs/start-hosts.sh
# ROUTER_VERSION=2 starts an FTP router (default 1, SMB); HOSTS_DIR picks the folder.
# The servers keep running in the background; running the script again restarts them.
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
H=${HOSTS_DIR:-/tmp/travel-router-hosts}
case $H in /*) ;; *) H=$PWD/$H ;; esac

missing=
for p in aapt android-framework-res samba vsftpd; do
	dpkg-query -W -f='${Status}' $p 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get -o DPkg::Lock::Timeout=900 update
	apt-get -o DPkg::Lock::Timeout=900 install -y $missing
fi

# Stop the previous instances (pid files in $H/run; only processes started with $H).
for f in "$H"/run/*.pid; do
	[ -f "$f" ] || continue
	pid=$(cat "$f")
	if grep -qa -- "$H" /proc/$pid/cmdline 2>/dev/null; then
		kill $pid 2>/dev/null || true
		for i in $(seq 50); do [ -d /proc/$pid ] || break; sleep 0.1; done
	fi
done

rm -rf "$H"/media "$H"/smb "$H"/ftp "$H"/samba "$H"/run "$H"/log
mkdir -p "$H"/media "$H"/run "$H"/log /var/run/vsftpd/empty
for d in lock state cache private ncalrpc; do mkdir -p "$H/samba/$d"; done

# DLNA media of the router stand-in: 61 photos (two pages), music, video, documents.
cd "$H/media"
for i in $(seq -w 1 61); do echo "photo $i" > photo$i.jpg; done
for f in song1.mp3 song2.mp3 clip1.mp4 clip2.avi doc1.txt small.pdf; do echo "$f" > $f; done
truncate -s 11M big.pdf
cat > "$H/router.properties" <<PROPS
mode=01
mac=aa:bb:cc:dd:ee:ff
ip=127.0.0.1
version=${ROUTER_VERSION:-1}
beacon=on
media=$H/media
PROPS

# Samba: share Public with SD_Disk and USB_Disk, user admin/admin.
P=$H/smb/Public
mkdir -p "$P"/SD_Disk/upload "$P"/SD_Disk/docs "$P"/USB_Disk/upload
echo "hello from SD" > "$P"/SD_Disk/hello.txt
echo "notes" > "$P"/SD_Disk/docs/notes.txt
echo "usb song" > "$P"/USB_Disk/song.mp3
cat > "$H/smb.conf" <<CONF
[global]
	interfaces = 127.0.0.1
	bind interfaces only = yes
	server min protocol = NT1
	pid directory = $H/run
	lock directory = $H/samba/lock
	state directory = $H/samba/state
	cache directory = $H/samba/cache
	private dir = $H/samba/private
	ncalrpc dir = $H/samba/ncalrpc
	log file = $H/log/samba.log
[Public]
	path = $P
	read only = no
CONF
id admin >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin admin
chown -R admin:admin "$H/smb"
(echo admin; echo admin) | smbpasswd -c "$H/smb.conf" -s -a admin >/dev/null

# vsftpd: anonymous root (read-only, root's) holding writable upload/ and docs/.
F=$H/ftp
mkdir -p "$F"/upload "$F"/docs
echo "welcome" > "$F"/welcome.txt
echo "manual" > "$F"/docs/manual.txt
chown -R ftp:ftp "$F"/upload "$F"/docs
chown root:root "$F" && chmod 755 "$F"
cat > "$H/vsftpd.conf" <<CONF
listen=YES
listen_address=127.0.0.1
anonymous_enable=YES
local_enable=NO
anon_root=$F
write_enable=YES
anon_upload_enable=YES
anon_mkdir_write_enable=YES
anon_other_write_enable=YES
anon_umask=022
vsftpd_log_file=$H/log/vsftpd.log
CONF
chown root:root "$H/vsftpd.conf"

cd "$ROOT"
# The servers keep none of the caller's descriptors beyond 0-2 (a lock or pipe held around this script).
for fd in /proc/$$/fd/*; do fd=${fd##*/}; [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done
smbd -D -s "$H/smb.conf"
setsid nohup vsftpd "$H/vsftpd.conf" >"$H/log/vsftpd.out" 2>&1 </dev/null &
echo $! > "$H/run/vsftpd.pid"
setsid nohup java "$ROOT/stubs/router/RouterStandIn.java" "$H/router.properties" >"$H/log/router.log" 2>&1 </dev/null &
echo $! > "$H/run/router.pid"

for port in 445 21 80 8200 50000; do
	for i in $(seq 150); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
		sleep 0.2
	done
	echo "start-hosts: port $port does not answer; logs in $H/log" >&2
	exit 1
done
echo "hosts up ($H): smb 127.0.0.1:445 Public admin/admin, ftp 127.0.0.1:21 anonymous, router version ${ROUTER_VERSION:-1} on 80/8200/50000, beacon to 127.0.0.1:12600"
