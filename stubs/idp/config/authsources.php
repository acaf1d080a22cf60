<?php
/*
 * The users of the test identity provider: alice is known to the host stand-in, bob is not.
 */
$config = [
    'admin' => ['core:AdminPassword'],
    'users' => [
        'exampleauth:UserPass',
        'alice:alice' => ['uid' => ['alice'], 'firstName' => ['Alice'], 'lastName' => ['Liddell'], 'mail' => ['alice@example.org']],
        'bob:bob' => ['uid' => ['bob'], 'firstName' => ['Bob'], 'lastName' => ['Builder'], 'mail' => ['bob@example.org']],
    ],
];
