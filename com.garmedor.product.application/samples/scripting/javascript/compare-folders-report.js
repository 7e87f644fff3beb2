// Compares two folders, lists the added, removed and changed files and writes an HTML report.
// The values come from the workflow's Configure dialog; without them the sample folders are used.
const Type = Java.type('com.garmedor.script.Comparison$Type');
const ReportKind = Java.type('com.garmedor.script.ReportKind');
const data = dw.getProperty('dw.samples') + '/scripting/javascript/data/';
const setting = (id, fallback) => (typeof workflow !== 'undefined' && workflow.get(id)) || fallback;

const left = setting('LEFT_FOLDER', data + 'left');
const right = setting('RIGHT_FOLDER', data + 'right');
const report = setting('REPORT_FILE', dw.getProperty('java.io.tmpdir') + '/folders-report.html');

const cmp = dw.getComparisons().create(Type.FOLDER, [left, right], null);
await cmp.compare();
console.log('Comparing ' + left + ' with ' + right + ': '
    + (cmp.hasDifferences() ? 'different' : 'same'));
for (const node of cmp.getAllDeltas()) {
  if (node.hasChildren() || node.isSame()) continue;
  const kind = node.isAdded() ? 'added' : node.isDeleted() ? 'removed' : 'changed';
  console.log('- ' + kind + ': ' + node.getPath());
}
await cmp.report(report, ReportKind.HTML, null, null);
console.log('Report written: ' + report);
