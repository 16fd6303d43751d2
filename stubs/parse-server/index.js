// The app's backend: the real parse-server on PostgreSQL + PostGIS, set up as Configs expects
// (its app id and client key), with the cloud functions in cloud/main.js.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname);
const port = process.env.PARSE_PORT || 1337;
const url = `http://localhost:${port}/parse`;

// Stand-in for push delivery to devices (a device service): it delivers nothing and logs what it
// would deliver. Installations without a device token are skipped, as a real adapter does.
const pushAdapter = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    return Promise.resolve(installations.map((installation) => {
      const transmitted = Boolean(installation.deviceToken);
      if (transmitted) {
        console.log(`push to ${installation.deviceType} ${installation.deviceToken}: ${JSON.stringify(body.data)}`);
      }
      return { device: installation, transmitted };
    }));
  },
};

ParseServer.startApp({
  appId: 'YOUR_PARSE_APP_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'flypost-local-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@localhost:5432/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL: url,
  publicServerURL: url,
  mountPath: '/parse',
  port,
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: pushAdapter },
  // The app creates Messages, Inbox and Chats from the client and reads other users' rows.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});
