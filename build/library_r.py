# Writes an R class for each AAR package (AARs ship none): the AAR's own names (its R.txt) with the ids that
# aapt gave the app (the app's R.txt), so library views find their styleables and layouts at run time.
import os, sys

app_r, aars, gen = sys.argv[1:4]

def read(path):
	rows = {}
	for line in open(path):
		parts = line.split(None, 3)
		if len(parts) == 4:
			rows[(parts[1], parts[2])] = (parts[0], parts[3].strip())
	return rows

app = read(app_r)
packages = {}
for name in sorted(os.listdir(aars)):
	pkg = open(os.path.join(aars, name, 'package')).read().strip()
	packages.setdefault(pkg, set()).update(read(os.path.join(aars, name, 'R.txt')).keys())
for pkg, keys in packages.items():
	if pkg == 'com.mobile.bizo.videolibrary':
		continue
	types = {}
	for t, n in sorted(keys):
		if (t, n) in app:
			types.setdefault(t, []).append((n,) + app[(t, n)])
	lines = ['package %s;' % pkg, '', 'public final class R {']
	for t, fields in sorted(types.items()):
		lines.append('\tpublic static final class %s {' % t)
		for n, java_type, value in fields:
			value = value.replace('{', '{').strip()
			lines.append('\t\tpublic static %s %s = %s;' % (java_type, n, value))
		lines.append('\t}')
	lines.append('}')
	d = os.path.join(gen, *pkg.split('.'))
	os.makedirs(d, exist_ok=True)
	open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')
