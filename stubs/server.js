// Stand-in for the app's hosted Parse backend: the real parse-server on local PostgreSQL/PostGIS,
// files on local disk (stubs/files/), cloud code from cloud/main.js, mail to stubs/mail/.
const path = require('path');
const crypto = require('crypto');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config');

process.chdir(__dirname); // the files adapter writes under ./files

ParseServer.startApp({
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    maintenanceKey: crypto.randomBytes(24).toString('hex'),
    databaseURI: config.databaseURI,
    port: config.port,
    mountPath: config.mountPath,
    serverURL: config.serverURL,
    publicServerURL: config.serverURL,
    appName: 'datefordate',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    emailAdapter: require('./mail-adapter'),
    allowClientClassCreation: true,
    enforcePrivateUsers: false, // profiles are read by other users
}).catch(e => {
    console.error(e);
    process.exit(1);
});
