// Compares two text files, prints each difference and writes an HTML report.
// The values come from the workflow's Configure dialog; without them the sample files are used.
const Type = Java.type('com.garmedor.script.Comparison$Type');
const ReportKind = Java.type('com.garmedor.script.ReportKind');
const Role = Java.type('com.garmedor.script.Role');
const data = dw.getProperty('dw.samples') + '/scripting/javascript/data/';
const setting = (id, fallback) => (typeof workflow !== 'undefined' && workflow.get(id)) || fallback;

const left = setting('LEFT_FILE', data + 'left.txt');
const right = setting('RIGHT_FILE', data + 'right.txt');
const report = setting('REPORT_FILE', dw.getProperty('java.io.tmpdir') + '/files-report.html');

const cmp = dw.getComparisons().create(Type.TEXT, [left, right], null);
await cmp.compare();
const changes = cmp.getAllDeltas().filter(d => !d.isSame());
console.log('Comparing ' + left + ' with ' + right + ': ' + changes.length + ' difference(s)');
for (const d of changes) {
  console.log('- ' + JSON.stringify(cmp.getText(Role.REF, d.offset(Role.REF), d.length(Role.REF)))
      + ' -> ' + JSON.stringify(cmp.getText(Role.ONE, d.offset(Role.ONE), d.length(Role.ONE))));
}
await cmp.report(report, ReportKind.HTML, null);
console.log('Report written: ' + report);
