def collected = new File(basedir, 'sql/collected.sql')
assert collected.readLines() == ['OLD;', '', '', '-- collected.sql', '', 'ALTER TABLE a;']
assert new File(basedir, 'sql/update.sql').length() == 0
assert new File(basedir, 'target/sql/update.sql').text == collected.text
assert new File(basedir, 'sql/replaced.sql').readLines() == ['-- replaced.sql', '', 'DROP TABLE b;']
assert new File(basedir, 'sql/other.sql').length() == 0
assert new File(basedir, 'build.log').text.contains("Update sql script file '${basedir}/sql/missing.sql' not found")
