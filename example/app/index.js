var lib = require('lib');

function greet(name) {
    return lib.format(name);
}

console.log(greet(' world '));
