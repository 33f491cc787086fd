#!/usr/bin/env bash
# 打印机替身（stand-in）：用 CUPS 的 PDF 队列代替用户的打印机，每份打印的报表落为 ~/PDF 下的一个 PDF。
# 以 root 运行；可反复运行：每次测试和启动之前都运行一次。
set -e
pkgs="cups cups-bsd printer-driver-cups-pdf xvfb"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $pkgs
fi
# apt 在这里不会启动 cupsd
pgrep -x cupsd >/dev/null || cupsd
lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
