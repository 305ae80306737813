def source = new File(basedir, '../../../src/it/project-version/pom.xml').text
assert new File(basedir, 'pom.xml').text == source.replace('<version>0.0.1</version>', '<version>1.2.3.41</version>')
assert new File(basedir, 'version').readLines().take(4) == ['major=1', 'minor=2', 'maintenance=3', 'build=42']
assert new File(basedir, 'build.log').text.contains("Build version increment category 'patch' not found in version file")
