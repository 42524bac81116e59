// Stand-in configuration for the app's Parse backend (replaces the hosted Parse service):
// values shared by server.js and seed.js. The keys are read from run/ (written by start.sh).
const fs = require('fs');
const path = require('path');

const readKey = name => fs.readFileSync(path.join(__dirname, 'run', name), 'utf8').trim();

module.exports = {
    appId: 'datefordate',
    clientKey: 'datefordate-client-key',
    masterKey: readKey('master.key'),
    serverURL: 'http://localhost:1337/parse',
    port: 1337,
    mountPath: '/parse',
    databaseURI: process.env.D4D_DATABASE_URI || 'postgres://datefordate:datefordate@localhost:5432/datefordate',
};
