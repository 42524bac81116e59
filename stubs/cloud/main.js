// Stand-in for the app's own server side (absent from the project), as parse-server cloud code:
// the people lists the app asks for, and what must follow a Photo upload.
const LIMIT = 50;

// Other users who finished sign-up (isActive, as the app saves it), as full Parse.User objects
// with their profile photo. Users are publicly readable, so the caller's session is enough;
// email stays hidden from other users.
function otherUsers(request) {
    const query = new Parse.Query(Parse.User);
    if (request.params.userId) {
        query.notEqualTo('objectId', request.params.userId);
    }
    query.equalTo('isActive', true);
    query.include('profilePhoto');
    query.limit(LIMIT);
    return query;
}

function sessionOf(request) {
    return request.user ? { sessionToken: request.user.getSessionToken() } : {};
}

// Accepts a geo point or a plain {latitude, longitude} map.
function pointOf(request) {
    const location = request.params.location;
    if (!location) {
        throw new Parse.Error(Parse.Error.INVALID_JSON, 'location is required');
    }
    return new Parse.GeoPoint(location.latitude, location.longitude);
}

Parse.Cloud.define('new_newPeople', request => {
    return otherUsers(request).descending('createdAt').find(sessionOf(request));
});

Parse.Cloud.define('new_peopleNearby', request => {
    return otherUsers(request).near('location', pointOf(request)).find(sessionOf(request));
});

Parse.Cloud.define('new_peopleToPlay', request => {
    return otherUsers(request).exists('profilePhoto').near('location', pointOf(request))
        .find(sessionOf(request));
});

Parse.Cloud.define('new_sneakPeekNearby', request => {
    return otherUsers(request).near('location', pointOf(request)).find();
});

// A new Photo joins its owner's photos relation and becomes the profile photo when the owner
// has none. The owner is another user's object as far as ACLs go, hence the master key.
Parse.Cloud.afterSave('Photo', async request => {
    const photo = request.object;
    if (request.original || !photo.get('user')) {
        return;
    }
    const owner = await new Parse.Query(Parse.User).get(photo.get('user').id, { useMasterKey: true });
    owner.relation('photos').add(photo);
    if (!owner.get('profilePhoto')) {
        owner.set('profilePhoto', photo);
        owner.set('profilePhotoFile', photo.get('file'));
    }
    await owner.save(null, { useMasterKey: true });
});

// A new Shout becomes its author's currentShout, which the profile cards read.
Parse.Cloud.afterSave('Shout', async request => {
    const author = request.object.get('user');
    if (!request.original && author) {
        author.set('currentShout', request.object.get('body'));
        await author.save(null, { useMasterKey: true });
    }
});
