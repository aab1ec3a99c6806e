# Copies each unpacked AAR's res/ to OUT/<aar>/res, mended for Debian's aapt v1 (the AARs are built for aapt2):
# <id name=x/> -> <item type="id">, no format= on android: attrs inside declare-styleable, percent dimens as
# fractions, "@id/" -> "@+id/" in non-values XML, <macro> values inlined. Writes OUT/<aar>/package.
import os, re, shutil, sys

src, out = sys.argv[1], sys.argv[2]
shutil.rmtree(out, ignore_errors=True)
for name in sorted(os.listdir(src)):
	res = os.path.join(src, name, 'res')
	if not os.path.isdir(res) or not os.listdir(res):
		continue
	dest = os.path.join(out, name, 'res')
	shutil.copytree(res, dest)
	manifest = open(os.path.join(src, name, 'AndroidManifest.xml')).read()
	pkg = re.search(r'package="([^"]+)"', manifest).group(1)
	open(os.path.join(out, name, 'package'), 'w').write(pkg)
	shutil.copy(os.path.join(src, name, 'R.txt'), os.path.join(out, name, 'R.txt'))
	macros = {}
	files = []
	for d, _, fs in os.walk(dest):
		files += [os.path.join(d, f) for f in fs if f.endswith('.xml')]
	for f in files:
		for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
			macros[m.group(1)] = m.group(2).strip()
	for f in files:
		text = open(f, encoding='utf-8').read()
		new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
		new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
		if os.path.basename(os.path.dirname(f)).startswith('values'):
			new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', new)
			new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', new)
			new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
			new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
			new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
		else:
			new = new.replace('"@id/', '"@+id/')
		if new != text:
			open(f, 'w', encoding='utf-8').write(new)
