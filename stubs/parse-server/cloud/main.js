// The cloud functions the app calls: MessageDetails calls reportUser, InboxActivity calls pushAndroid.

// Marks a user as reported; only the master key may change another user's row.
Parse.Cloud.define('reportUser', async (request) => {
  const user = await new Parse.Query(Parse.User).get(request.params.userId, { useMasterKey: true });
  user.set('isReported', true);
  user.set('reportMessage', request.params.reportMessage);
  await user.save(null, { useMasterKey: true });
  return user;
});

// Sends a chat message as a push to the installations of the user whose objectId is someKey.
Parse.Cloud.define('pushAndroid', async (request) => {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('userID', request.params.someKey);
  await Parse.Push.send({ where: query, data: { alert: request.params.data } }, { useMasterKey: true });
  return 'Push sent to ' + request.params.someKey;
});
