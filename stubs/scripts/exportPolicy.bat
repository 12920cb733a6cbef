# Stand-in (sh) for Windows' policy export, secedit, which can't be had here: copies the
# export file that SECURITY_POLICY names to the file given as argument and prints it.
if [ -z "$SECURITY_POLICY" ] || [ ! -f "$SECURITY_POLICY" ]; then
	echo "exportPolicy.bat: no policy export in SECURITY_POLICY ($SECURITY_POLICY)" >&2
	exit 1
fi
cp "$SECURITY_POLICY" "$1" && cat "$1"
