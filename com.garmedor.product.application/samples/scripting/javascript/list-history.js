// Prints the comparisons of the history with their paths.
const history = dw.getComparisons().getHistory();
console.log(history.length + ' comparison(s) in the history');
for (const entry of history) {
  console.log('- ' + entry.getDisplayCreationTime() + '  ' + entry.getName() + ': ' + entry.getPaths().join(' | '));
}
