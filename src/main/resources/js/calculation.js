// Helpers for the scripts generated from automation rules.
// "Total ${entry().obtain('Price')}".formatTemplate() fills in the ${...} parts of a text.
String.prototype.formatTemplate = function () {
    return eval('`' + this.replace(/\\/g, '\\\\').replace(/`/g, '\\`') + '`');
};
