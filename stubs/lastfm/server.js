// Stand-in for Last.fm's artist.search web service (ws.audioscrobbler.com/2.0/): answers
// GET /2.0/?method=artist.search&artist=TEXT&format=json from artists.json, matching names that
// contain TEXT (case-insensitive); every image URL points at the placeholder artist.png.
const fs = require('fs');
const http = require('http');
const path = require('path');

const PORT = 1338;
const ARTISTS = require('./artists.json').artists;
const IMAGE = fs.readFileSync(path.join(__dirname, 'artist.png'));
const IMAGE_URL = `http://localhost:${PORT}/images/artist.png`;
const SIZES = ['small', 'medium', 'large', 'extralarge', 'mega'];

function search(text) {
    const term = text.toLowerCase();
    const artist = ARTISTS.filter(name => name.toLowerCase().includes(term)).map(name => ({
        name,
        image: SIZES.map(size => ({ '#text': IMAGE_URL, size })),
    }));
    return { results: { artistmatches: { artist } } };
}

http.createServer((req, res) => {
    const url = new URL(req.url, IMAGE_URL);
    if (url.pathname === '/images/artist.png') {
        res.writeHead(200, { 'Content-Type': 'image/png' }).end(IMAGE);
    } else if (url.pathname === '/2.0/' && url.searchParams.get('method') === 'artist.search') {
        const body = JSON.stringify(search(url.searchParams.get('artist') || ''));
        res.writeHead(200, { 'Content-Type': 'application/json' }).end(body);
    } else {
        res.writeHead(404, { 'Content-Type': 'application/json' }).end('{"error":3,"message":"Invalid Method"}');
    }
}).listen(PORT);
