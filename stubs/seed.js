// Stand-in for the catalogue data of the app's hosted backend: loads the Badge, Movie, TVShow and
// News objects of seed/catalogue.json with the placeholder images of seed/ when none are there,
// or when their image files are gone (the files live in this work tree, the database does not).
const fs = require('fs');
const path = require('path');
const Parse = require('parse/node');
const config = require('./config');

Parse.initialize(config.appId, null, config.masterKey);
Parse.serverURL = config.serverURL;
const opts = { useMasterKey: true };
const { about, ...catalogue } = require('./seed/catalogue.json');
const IMAGES = { Badge: 'badge.png', Movie: 'movie.png', TVShow: 'tvshow.png', News: 'news.png' };

function image(className) {
    const data = fs.readFileSync(path.join(__dirname, 'seed', IMAGES[className]));
    return new Parse.File(IMAGES[className], { base64: data.toString('base64') }, 'image/png').save(opts);
}

async function isSeeded() {
    const badge = await new Parse.Query('Badge').first(opts);
    return badge != null && (await fetch(badge.get('photo').url())).ok;
}

async function seed() {
    for (const className of Object.keys(catalogue)) {
        const old = await new Parse.Query(className).limit(1000).find(opts);
        await Parse.Object.destroyAll(old, opts);
        const field = className === 'News' ? 'authorPhoto' : 'photo';
        for (const item of catalogue[className]) {
            const fields = typeof item === 'string' ? { title: item } : item;
            await new Parse.Object(className, { ...fields, [field]: await image(className) }).save(null, opts);
        }
        console.log(`seeded ${catalogue[className].length} ${className}`);
    }
}

isSeeded().then(done => done ? console.log('catalogue present') : seed()).catch(e => {
    console.error(e);
    process.exit(1);
});
