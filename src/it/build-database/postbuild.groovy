def database = new File(basedir, 'target/sql/database')
assert database.list().sort() == ['db-update.sql', 'initial.backup']
assert new File(database, 'initial.backup').text == 'initial backup\n'
assert new File(database, 'db-update.sql').readLines() == ['-- update 1.2', '', '-- update 1.2.1', '', '-- update 1.9', '', '-- update 1.10', '']
def log = new File(basedir, 'build.log').text
assert log.contains('Skipping build database scripts...')
assert log.contains("Initial database backup file '${basedir}/sql/empty.backup' not found or empty")
