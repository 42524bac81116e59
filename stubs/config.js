// Stand-in configuration for the app's Parse backend (replaces the hosted Parse service):
// values shared by server.js and seed.js. The master key is for this machine's server and seed.
module.exports = {
    appId: 'datefordate',
    clientKey: 'datefordate-client-key',
    masterKey: 'datefordate-master-key',
    serverURL: 'http://localhost:1337/parse',
    port: 1337,
    mountPath: '/parse',
    databaseURI: process.env.D4D_DATABASE_URI || 'postgres://datefordate:datefordate@localhost:5432/datefordate',
};
